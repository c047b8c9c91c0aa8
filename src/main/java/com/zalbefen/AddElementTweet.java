package com.zalbefen;

import com.zalbefen.custom.AddElement;

// SKELETON: to be written (editors helper)
public class AddElementTweet extends AddElement {
}
