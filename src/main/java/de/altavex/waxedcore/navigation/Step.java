/*
 * Search queue entry: a cell, its known cost, and cost plus estimate, which orders the queue.
 */
package de.altavex.waxedcore.navigation;

record Step(WalkGrid.Cell cell, double cost, double score) {}
