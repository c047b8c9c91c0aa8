/*
 * Empty fragment class with no members of its own besides CustomFragment's.
 */
package com.zalbefen.fragments;

import com.zalbefen.custom.CustomFragment;

public class TmpNewPost extends CustomFragment{
	
}
