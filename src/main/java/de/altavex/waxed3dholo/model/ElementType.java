/*
 * Kinds of hologram element: block, item or text content.
 */
package de.altavex.waxed3dholo.model;

public enum ElementType { BLOCK, ITEM, TEXT }
