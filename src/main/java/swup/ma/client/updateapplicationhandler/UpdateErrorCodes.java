package swup.ma.client.updateapplicationhandler;

/**
 * Error codes the update handler logs its failures with.
 */
public enum UpdateErrorCodes
{
    /**
     * The updater executable could not be launched.
     */
    EC_B3_006
}
