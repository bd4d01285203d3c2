/*
 * Holds the name string of this app's custom C2D_MESSAGE permission.
 */
package com.quanenia.jc3companion;

public final class Manifest
{
    public static final class permission
    {
        public static final String C2D_MESSAGE="com.quanenia.jc3companion.C2D_MESSAGE" ;
    }
}
