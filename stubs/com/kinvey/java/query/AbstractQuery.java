// Stand-in for the Kinvey SDK (com.kinvey.java.query.AbstractQuery): only its sort order is used.
package com.kinvey.java.query;

public abstract class AbstractQuery {
    public enum SortOrder { ASC, DESC }
}
