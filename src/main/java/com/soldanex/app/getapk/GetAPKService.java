/*
 * Shared APK service, subclassed unchanged; ActivityClassProvider reports it as the service class.
 */
package com.soldanex.app.getapk;

import com.core.app.impl.service.ApkService;

public class GetAPKService extends ApkService {
}
