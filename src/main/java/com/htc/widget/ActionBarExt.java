package com.htc.widget;

/**
 * The action bar extension that a carousel footer belongs to. The carousel only keeps it beside
 * the footer view it is handed with.
 */
public class ActionBarExt {
}
