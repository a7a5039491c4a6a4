/*
 * One no-argument hook; AddSubscription implements it to refresh its show list.
 */
package com.torrobex.tvshowschedule;

public interface Callback {
    void returnServiceResponse();
}
