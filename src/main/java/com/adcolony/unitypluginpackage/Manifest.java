/*
 * Declares a single permission-name string constant, nested in a class named permission.
 */
package com.adcolony.unitypluginpackage;

public final class Manifest
{
  public static final class permission
  {
    public static final String C2D_MESSAGE = "com.th.chemi.permission.C2D_MESSAGE";
  }
}
