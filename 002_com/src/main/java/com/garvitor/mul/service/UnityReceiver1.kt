package com.garvitor.mul.service

import app.unity.process.BaseUnityReceiver

/**
 * No members; all behaviour comes from BaseUnityReceiver.
 */
class UnityReceiver1 : BaseUnityReceiver()
