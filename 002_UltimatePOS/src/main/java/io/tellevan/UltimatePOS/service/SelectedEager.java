/*
 * Declares a single Optional lookup by id that also takes a map of String-to-Boolean flags.
 */
package io.tellevan.UltimatePOS.service;

import java.util.Map;
import java.util.Optional;

public interface SelectedEager<T, ID> {
  
  public Optional<T> get(ID id, Map<String,Boolean> mapping);
}
