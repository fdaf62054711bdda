/*
 * Declares a final, public class with no constructor parameters, fields or methods.
 */
package com.example.childmoney.sync

class RealtimeSyncManager
