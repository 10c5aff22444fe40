// Stand-in for the MOGA controller SDK (com.bda.controller): declares its KeyEvent parcelable.
package com.bda.controller;

parcelable KeyEvent;
