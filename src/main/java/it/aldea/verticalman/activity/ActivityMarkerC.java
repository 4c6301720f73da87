package it.aldea.verticalman.activity;

//------------------------------------------------------------------------------
public abstract class ActivityMarkerC
{
}
