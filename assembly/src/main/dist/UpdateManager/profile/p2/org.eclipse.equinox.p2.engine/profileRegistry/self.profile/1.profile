<?xml version='1.0' encoding='UTF-8'?>
<?profile version='1.0.0'?>
<!-- The update manager's own p2 profile (self): its feature at 11.0.0. A self update adds
     the feature's patch (com.zallador.fixinstall.feature.patch.feature.group, 11.0.0.x) from the fix server. -->
<profile id='self' timestamp='1'>
  <units size='1'>
    <unit id='com.zallador.fixinstall.feature.feature.group' version='11.0.0'>
      <provides size='1'>
        <provided namespace='org.eclipse.equinox.p2.iu' name='com.zallador.fixinstall.feature.feature.group' version='11.0.0'/>
      </provides>
    </unit>
  </units>
  <iusProperties size='1'>
    <iuProperties id='com.zallador.fixinstall.feature.feature.group' version='11.0.0'>
      <properties size='1'>
        <property name='org.eclipse.equinox.p2.type.root' value='true'/>
      </properties>
    </iuProperties>
  </iusProperties>
</profile>
