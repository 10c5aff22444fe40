package com.belrorix.gamepad;

parcelable KeyEvent;
