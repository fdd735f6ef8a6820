package com.lorronor.stats;

import java.util.Hashtable;

public enum HttpMethod {

  /**
   * Each constant holds its HTTP method token, which getName returns.
   */
  GET("GET"), POST("POST");

  private final String name;

  static {
    Hashtable<String, HttpMethod> values =
        new Hashtable<String, HttpMethod>();
    for (HttpMethod meth : HttpMethod.values())
      values.put(meth.name, meth);
  }

  HttpMethod(String name) {
    this.name = name;
  }

  public final String getName() {
    return this.name;
  }
}
