/*
 * Comparison operators, each of the nine given under two names, a PropertyIs form and a short
 * form, with a trailing comment showing its symbol or keyword.
 */
package cn.braverex.ucmap;

public enum ComparisonOperator {
	PropertyIsEqualTo, // =
	PropertyIsNotEqualTo, // !=
	PropertyIsLessThan, // <
	PropertyIsGreaterThan, // '>'
	PropertyIsLessThanOrEqualTo, // <=
	PropertyIsGreaterThanOrEqualTo, // '>='
	PropertyIsLike, // Like
	PropertyIsNull, // IsNull
	PropertyIsBetween, // Between
	Equal, // =
	NotEqual, // !=
	Less, // <
	Greater, // '>'
	LessOrEqual, // <=
	GreaterOrEqual, // '>='
	Like, // Like
	IsNull, // IsNull
	Between, // Between
}
