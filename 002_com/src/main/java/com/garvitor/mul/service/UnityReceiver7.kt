package com.garvitor.mul.service

import app.unity.process.BaseUnityReceiver

/**
 * Empty subclass; only its class name sets it apart from BaseUnityReceiver.
 */
class UnityReceiver7 : BaseUnityReceiver()
