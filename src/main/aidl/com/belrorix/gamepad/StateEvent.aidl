package com.belrorix.gamepad;

parcelable StateEvent;
