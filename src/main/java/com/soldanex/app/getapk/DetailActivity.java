/*
 * Shared app detail screen, subclassed unchanged; ActivityClassProvider reports it as the detail
 * class.
 */
package com.soldanex.app.getapk;

import com.core.app.impl.detail.AppDetailActivity;

public class DetailActivity extends AppDetailActivity {
}
