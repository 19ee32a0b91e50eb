/*
 * Declares an empty abstract base type with no members.
 */
package com.cyrotro.picplaypost.rendering;

public abstract class VideoCoder {}
