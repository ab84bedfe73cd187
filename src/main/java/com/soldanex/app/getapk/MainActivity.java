/*
 * Shared search screen, subclassed unchanged; ActivityClassProvider reports it as the home class.
 */
package com.soldanex.app.getapk;

import com.core.app.impl.list.SearchActivity;

public class MainActivity extends SearchActivity {
}
