/*
 * Checked exception that carries only a message and can be used only inside this package.
 */
package com.calnelix.zaki.controller;

class ImageUploadException extends Exception {
    public ImageUploadException(String message) {
        super(message);
    }
}
