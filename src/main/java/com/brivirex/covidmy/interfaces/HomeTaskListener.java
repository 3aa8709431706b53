package com.brivirex.covidmy.interfaces;

/**
 * Receives the home screen's profile request.
 */
public interface HomeTaskListener extends TaskListener {
}
