package com.obrerio.nyum.services;

/**
 * The service every flavor other than "prod" starts. It does the same work as BackgroundService.
 */
public class BackgroundServiceDev extends BackgroundService {
}
