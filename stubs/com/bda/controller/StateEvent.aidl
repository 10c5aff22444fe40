// Stand-in for the MOGA controller SDK (com.bda.controller): declares its StateEvent parcelable.
package com.bda.controller;

parcelable StateEvent;
