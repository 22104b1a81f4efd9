// Replacement for the maker's general library (com.e1c.lucene), which no registry serves:
// repairs query texts with syntax errors, written from its uses in this project.
package com.e1c.lucene.query.api;

import com.e1c.base.exception.ParseException;

import java.util.function.Function;

public interface IQuerySyntaxRepairman
{
    <T> RepairedQuery<T> repairQuery(String userQuery, ParseException error, Function<String, T> parse);
}
