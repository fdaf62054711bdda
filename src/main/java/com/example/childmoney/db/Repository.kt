/*
 * Declares Repository, a class with no constructor parameters, members or state.
 */
package com.example.childmoney.db

class Repository
