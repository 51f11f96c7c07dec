package com.lx.go;

import android.inputmethodservice.InputMethodService;

/**
 * The input method selected while a preview runs. It shows no keyboard.
 */
public class IME extends InputMethodService {
}
