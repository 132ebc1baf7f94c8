// Stand-in for MPAndroidChart's Description (library not served): the chart's description, here only switched on or off.
package com.github.mikephil.charting.components;

/**
 * The chart's description label. It carries no text in this stand-in, so nothing is drawn for it.
 */
public class Description extends ComponentBase {
}
