/*
 * Outcome of an import: a success flag, a message and a template, which fail always leaves null.
 */
package de.altavex.waxed3dholo.importer;

import de.altavex.waxed3dholo.model.ModelTemplate;

public record ImportResult(boolean success, String message, ModelTemplate template) {
  public static ImportResult ok(String message, ModelTemplate template) {
    return new ImportResult(true, message, template);
  }

  public static ImportResult fail(String message) {
    return new ImportResult(false, message, null);
  }
}
