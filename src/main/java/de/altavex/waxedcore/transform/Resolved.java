/*
 * Holds an object's candidate world transform and depth during subtree propagation.
 */
package de.altavex.waxedcore.transform;

import de.altavex.waxedcore.api.ObjectId;

record Resolved(ObjectId id, Transform transform, int depth) {}
