/*
 * A HashSet of Integer values under its own type name, adding no members.
 */
package com.fenlabex.baseinfo.Container;

import java.util.HashSet;

public class IntegerSet extends HashSet<Integer>
{

}
