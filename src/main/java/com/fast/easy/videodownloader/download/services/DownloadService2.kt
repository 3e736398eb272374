package com.fast.easy.videodownloader.download.services

/**
 * The second download slot: the same work as DownloadService1, in its own service instance, so
 * its stop flag and notification manager are its own.
 */
class DownloadService2 : DownloadService1()
