/*
 * Two enums used as GraphQL input values by the catalog queries.
 */
package com.raltalor.purple.android.catalog.type

enum class AssignmentMode { ASSIGN, REASSIGN }

enum class SearchResultSortCriteria { RELEVANCE, DATE }
