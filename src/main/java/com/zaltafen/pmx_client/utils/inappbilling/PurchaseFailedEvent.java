package com.zaltafen.pmx_client.utils.inappbilling;

/**
 * - Event posted when a purchase has failed; carries no properties yet
 */
public class PurchaseFailedEvent
{
}
