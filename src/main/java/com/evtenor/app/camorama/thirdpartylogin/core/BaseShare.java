package com.evtenor.app.camorama.thirdpartylogin.core;

/**
 * Base of the providers' share classes.
 */
public class BaseShare {
}
