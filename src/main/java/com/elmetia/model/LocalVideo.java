package com.elmetia.model;

/** A video file on this device, as the video picker lists it from MediaStore. */
public class LocalVideo extends Author {
}
