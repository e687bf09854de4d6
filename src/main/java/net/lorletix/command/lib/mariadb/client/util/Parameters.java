package net.lorletix.command.lib.mariadb.client.util;

public interface Parameters {

  /**
   * Retrieve parameter a index.
   * @param index index (from 0)
   * @return parameter
   */
  Parameter get(int index);

  /**
   * Indicate if parameter exists.
   * @param index parameter index (from 0)
   * @return true if parameter exists
   */
  boolean containsKey(int index);

  /**
   * Set parameter at index .
   *
   * @param index index (from 0)
   * @param parameter parameter
   */
  void set(int index, Parameter parameter);

  /**
   * Size of parameter array.
   * @return array size
   */
  int size();

  /**
   * Object.clone is protected; redeclaring it here lets callers copy through the interface type.
   */
  Parameters clone();
}
