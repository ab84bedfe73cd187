/*
 * Shared file saver dialog, subclassed unchanged; ActivityClassProvider reports it as the file
 * saver class.
 */
package com.soldanex.app.getapk;

public class FileSaverDialog extends com.core.app.impl.dialog.FileSaverDialog {
}
