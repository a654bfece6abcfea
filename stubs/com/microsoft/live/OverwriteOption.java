// Stand-in for the Live SDK's OverwriteOption (the SDK is not served): an upload replaces a file of the same name.
package com.microsoft.live;

public enum OverwriteOption { Overwrite }
