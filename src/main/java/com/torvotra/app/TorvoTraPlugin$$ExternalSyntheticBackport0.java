/*
 * Declares an empty final class with no members, fields or methods.
 */
package com.torvotra.app;

public final class TorvoTraPlugin$$ExternalSyntheticBackport0 {
}
