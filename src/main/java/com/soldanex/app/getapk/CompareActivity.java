/*
 * Shared compare screen, subclassed unchanged; ActivityClassProvider reports it as the compare
 * class.
 */
package com.soldanex.app.getapk;

public class CompareActivity extends com.core.app.impl.detail.CompareActivity {
}
