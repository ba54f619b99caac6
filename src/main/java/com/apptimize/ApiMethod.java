/*
 * Lists the public calls that take per-call options, for logging those options.
 */
package com.apptimize;

/**
 * The public calls that take per-call ApptimizeOptions.
 */
enum ApiMethod {
    GET_VARIABLE,
    IS_FEATURE_FLAG_ON,
    GET_DOUBLE,
    GET_INTEGER,
    RUN_TEST,
    GET_TEST_INFO,
    GET_INSTANT_UPDATE_OR_WINNER_INFO,
    GET_VARIANTS
}
