package com.garvitor.unity3d.mul.service

import app.process.bridge.ForceStopReceiver

/**
 * No members; all behaviour comes from ForceStopReceiver.
 */
class UnityReceiver1 : ForceStopReceiver()
