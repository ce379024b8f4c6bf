/*
 * Declares an empty public final class with no members.
 */
package ir.renneza.app;

public final class PushStore$$ExternalSyntheticBackport0 {
}
