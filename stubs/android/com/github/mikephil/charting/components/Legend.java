// Stand-in for MPAndroidChart 2.x (not served by the registry): only the members DashboardGraphFragment calls.
package com.github.mikephil.charting.components;

/** The legend; this stand-in draws none, so only its switch is kept. */
public class Legend extends ComponentBase {
}
