/*
 * Empty root type that the result classes here extend, directly or through a subclass.
 */
package com.norsania.mi.data.result;

public class ScanResult {

}
