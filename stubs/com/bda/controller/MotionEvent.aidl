// Stand-in for the MOGA controller SDK (com.bda.controller): declares its MotionEvent parcelable.
package com.bda.controller;

parcelable MotionEvent;
