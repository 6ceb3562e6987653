/*
 * Stand-in for the native vDM SCOMO inventory library (libvdmscinv); not the real one.
 * VdmScomoProxy loads it before libvdmscomo. The SCOMO stand-in (scomo.c) keeps its inventory of
 * deployed components in the DM tree itself and needs nothing from this library, so it holds no
 * code: it only has to load.
 */
