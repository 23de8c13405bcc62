<?xml version="1.0" encoding="UTF-8"?>
<!--
  Turns an xhtml page into the lines "zero generate" makes help files from.
  Each h1 names a task ("create", or "modulegroup get" for a subtask) and starts its help:
    h1                 -> command.name=<task words>
    p class=shortdesc  -> full.x.p.shortdesc=<text>   (the one-line description, key "short")
    li                 -> full.x.li=<text>            (usage lines, under a "Usage:" heading)
    p class=note       -> full.x.p.note= then <text>  (a paragraph headed "Note:")
    pre                -> full.x.p.codeSample= then each line of the sample
    p                  -> full.x.p=<text>             (a paragraph)
  Everything else is left out.
-->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">

  <xsl:output method="text" encoding="UTF-8"/>
  <xsl:strip-space elements="*"/>

  <xsl:variable name="nl" select="'&#10;'"/>

  <xsl:template match="*[local-name()='h1']">
    <xsl:value-of select="concat('command.name=', normalize-space(.), $nl)"/>
  </xsl:template>

  <xsl:template match="*[local-name()='p'][@class='shortdesc']" priority="1">
    <xsl:value-of select="concat('full.x.p.shortdesc=', normalize-space(.), $nl)"/>
  </xsl:template>

  <xsl:template match="*[local-name()='p'][@class='note']" priority="1">
    <xsl:value-of select="concat('full.x.p.note=', $nl, normalize-space(.), $nl)"/>
  </xsl:template>

  <xsl:template match="*[local-name()='p']">
    <xsl:value-of select="concat('full.x.p=', normalize-space(.), $nl)"/>
  </xsl:template>

  <xsl:template match="*[local-name()='li']">
    <xsl:value-of select="concat('full.x.li=', normalize-space(.), $nl)"/>
  </xsl:template>

  <xsl:template match="*[local-name()='pre']">
    <xsl:value-of select="concat('full.x.p.codeSample=', $nl, ., $nl)"/>
  </xsl:template>

  <xsl:template match="text()"/>

</xsl:stylesheet>
