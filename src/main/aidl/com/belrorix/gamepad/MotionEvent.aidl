package com.belrorix.gamepad;

parcelable MotionEvent;
