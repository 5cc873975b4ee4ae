/*
 * Empty class with no fields or methods, so it holds no state.
 */
package com.norsania.mi.face;

public class FaceDetector 
{
}
