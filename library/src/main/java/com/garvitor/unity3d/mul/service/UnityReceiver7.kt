package com.garvitor.unity3d.mul.service

import app.process.bridge.ForceStopReceiver

/**
 * Empty subclass; only its class name sets it apart from ForceStopReceiver.
 */
class UnityReceiver7 : ForceStopReceiver()
