/*
 * Single-method callback that dialog button handlers run on click.
 */
package com.pelvotec.easyknx.security;

public interface CustomDialogAction {
    void execute();
}
