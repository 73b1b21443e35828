package com.solmevo;

public class AppsBuilderFragmentContact extends AppsBuilderFragment {
}
