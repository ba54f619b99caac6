/*
 * Concrete AbstractQueryBuilder whose self() returns this, so the inherited setters chain as
 * QueryBuilder.
 */
package com.apptimize;

class QueryBuilder extends AbstractQueryBuilder<QueryBuilder> {

    protected QueryBuilder(Config context) {
        super(context);
    }

    @Override
    protected QueryBuilder self() {
        return this;
    }
}
