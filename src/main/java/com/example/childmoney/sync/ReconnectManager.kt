/*
 * Declares a final, public class with no state, constructor parameters or methods.
 */
package com.example.childmoney.sync

class ReconnectManager
