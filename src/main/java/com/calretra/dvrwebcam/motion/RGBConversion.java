/*
 * Declares an empty class with no fields or methods.
 */
package com.calretra.dvrwebcam.motion;

public class RGBConversion
{
}
