package com.mob.mobapi;

/**
 * Stand-in for the news SDK's API base type: what MobAPI.getAPI gives and what callbacks are
 * told about.
 */
public class API {
}
