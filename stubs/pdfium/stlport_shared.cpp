// Stand-in for the C++ runtime library (stlport_shared) the app loads before its PDF library; it is empty.
